package com.ci123.widget;

/**
 * FoodList only declares a field of this type; the list itself is an XListView.
 */
public class PullDownView {
}
