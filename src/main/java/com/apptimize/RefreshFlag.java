/*
 * States of a metadata refresh; RequestSender sets LOADING, RETRYING and STALE around a fetch.
 */
package com.apptimize;

enum RefreshFlag { LOADING, RETRYING, PENDING, STALE }
