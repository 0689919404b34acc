package com.welrolin.db;

/**
 * Running sums for a weighted average price: divide totalCost by totalQty, and check totalQty is
 * not zero first.
 */
class PriceStats { double totalCost = 0; long totalQty = 0; }
