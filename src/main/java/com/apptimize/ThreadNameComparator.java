/*
 * Orders threads by comparing the ids that ThreadIds.idOf returns for each.
 */
package com.apptimize;

import java.util.Comparator;

final class ThreadNameComparator implements Comparator<Thread> {

  @Override
  public int compare(Thread left, Thread right) {
    return ThreadIds.idOf(left).compareTo(ThreadIds.idOf(right));
  }

}
