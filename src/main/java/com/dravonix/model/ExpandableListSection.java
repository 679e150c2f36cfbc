/*
 * Pairs a category name with the expandable items listed under it. The list is held by reference,
 * so changes made through getItems reach the section.
 */
package com.dravonix.model;

import com.dravonix.util.Util;

import java.util.ArrayList;

public class ExpandableListSection {
  String bookCategoryName;
  ArrayList<ExpandableListItem> items;

  public ExpandableListSection(String bookCategoryName, ArrayList<ExpandableListItem> items) {
    this.items = items;
    this.bookCategoryName = bookCategoryName;
  }

  public String getBookCategoryName() {
    return Util.getString(bookCategoryName);
  }

  public ArrayList<ExpandableListItem> getItems() {
    return items;
  }

  public void setItems(ArrayList<ExpandableListItem> items) {
    this.items = items;
  }
}
