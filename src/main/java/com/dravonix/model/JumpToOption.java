/*
 * A jump target in a list: a position, whether it can be chosen, and an optional index. getIndex
 * reports -1 when no index was set, as after the two-argument constructor, and
 * compareByPositionCrescent orders options by ascending position.
 */
package com.dravonix.model;

import com.dravonix.util.Util;

import java.util.Comparator;

public class JumpToOption {

  int position;
  boolean isAvailable;
  Long index;

  public JumpToOption(int position, boolean isAvailable) {
    this.position = position;
    this.isAvailable = isAvailable;
  }

  public JumpToOption(int position, Long index, boolean isAvailable) {
    this.position = position;
    this.isAvailable = isAvailable;
    this.index = index;
  }

  public int getPosition() {
    return position;
  }

  public boolean isAvailable() {
    return isAvailable;
  }

  public Long getIndex() {
    return Util.isObjectNotNull(index) ? index : -1L;
  }

  public void setIndex(Long index) {
    this.index = index;
  }

  public static Comparator<JumpToOption> compareByPositionCrescent() {
    return new Comparator<JumpToOption>() {
      @Override
      public int compare(JumpToOption item1, JumpToOption item2) {
        return item1.getPosition() - item2.getPosition();
      }
    };
  }

}
