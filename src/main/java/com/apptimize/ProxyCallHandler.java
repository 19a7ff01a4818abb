/*
 * InvocationHandler for a dynamic proxy. It passes calls to either of two method names, taken from
 * the decoded string table, on to the owner's handleProxyCall, and logs other calls. Any call that
 * does not return early gets the default value of the method's return type.
 */
package com.apptimize;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ProxyCallHandler implements InvocationHandler {

  final ProxyOwner owner;

  // Stored XOR-encoded, decoded once on class load.
  private static final String[] STRINGS;

  static {
    final String[] encoded = { "", "", "", "" };
    final char[] key = { 30, 13, 23, 91, 70 };
    STRINGS = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      final char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ key[j % 5]);
      }
      STRINGS[i] = new String(chars).intern();
    }
  }

  ProxyCallHandler(ProxyOwner owner) {
    this.owner = owner;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) {

    try {
      // The match is by name only, so overloads with either name are treated the same way.
      if (method.getName().equals(STRINGS[3]) || method.getName().equals(STRINGS[1])) {
        this.owner.handleProxyCall();
        // Outside debug mode a handled call returns null at once. In debug mode it continues to
        // the log line and the default return.
        if (!Apptimize.debugMode) {
          return null;
        }
      }
      Logger.errorTagged(ProxyOwner.TAG, STRINGS[0] + method.getName());
    } catch (Exception e) {
      Logger.errorTaggedWithThrowable(ProxyOwner.TAG, STRINGS[2], e);
    }
    Class<?> type = method.getReturnType();
    // A primitive return type gets its zero value by reading element 0 of a new one-element array,
    // for example false for boolean or 0 for int. Void and reference types get null.
    return type.isPrimitive() && type != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) : null;
  }

}
