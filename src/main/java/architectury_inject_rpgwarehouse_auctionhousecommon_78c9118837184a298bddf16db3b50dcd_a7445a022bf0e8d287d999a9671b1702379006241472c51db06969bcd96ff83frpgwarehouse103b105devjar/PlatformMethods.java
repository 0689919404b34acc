/*
 * Reports the platform this build targets by always returning the fixed string "forge", with no
 * lookup or state.
 */
package architectury_inject_rpgwarehouse_auctionhousecommon_78c9118837184a298bddf16db3b50dcd_a7445a022bf0e8d287d999a9671b1702379006241472c51db06969bcd96ff83frpgwarehouse103b105devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "forge";
    }
}
