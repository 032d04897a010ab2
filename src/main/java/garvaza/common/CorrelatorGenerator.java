/*
 * Builds correlator strings by joining a random base-36 prefix fixed per instance, the current
 * time in base 36 and a counter that increments under the instance lock.
 */
package garvaza.common;

import java.util.Random;

public class CorrelatorGenerator {

  private String randomStr;
  private int count;

  public CorrelatorGenerator() {

    int rndInt = (new Random()).nextInt();
    this.randomStr = Integer.toString(rndInt, 36);
    this.count = 0;

  }

  public synchronized String getUniqueCorrelator() {

    return this.randomStr +
           Long.toString(System.currentTimeMillis(), 36) +
           this.count++;

  }

}
