/*
 * Possible outcomes of a request: success, failure, cancellation or error.
 */
package com.apptimize;

enum RequestStatus { SUCCESS, FAILURE, CANCELLED, ERROR }
