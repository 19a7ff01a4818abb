/*
 * Captures an X.509 certificate's subject, issuer, hexadecimal serial number and SHA-256
 * fingerprint, and renders them through toString.
 */
package com.apptimize;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

class CertificateEvent {
    final String subject;
    final String issuer;
    final String serialNumber;
    String fingerprint;

    CertificateEvent(X509Certificate cert) {
        subject = cert.getSubjectX500Principal().getName();
        issuer = cert.getIssuerX500Principal().getName();
        serialNumber = cert.getSerialNumber().toString(16);
        try {
            // The digest is read as a positive number and zero-padded to 64 hex digits, which
            // keeps leading zero bytes. If hashing or encoding fails, the fingerprint is null.
            fingerprint = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
        } catch (GeneralSecurityException e) {
            fingerprint = null;
        }
    }

    @Override
    public String toString() {
        return "subject=" + subject + ", issuer=" + issuer + ", serial=" + serialNumber + ", sha256=" + fingerprint;
    }
}
