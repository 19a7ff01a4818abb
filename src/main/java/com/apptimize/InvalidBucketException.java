package com.apptimize;

public class InvalidBucketException extends Exception {

  /** Constructs a new exception. */
  public InvalidBucketException(String message) {
    super(message);
  }

}
