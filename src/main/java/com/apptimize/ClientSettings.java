package com.apptimize;

// How to reach the pairing server; the address comes from the app's settings
class ClientSettings {
    final String pairingUrl;

    ClientSettings(String pairingUrl) {
        this.pairingUrl = pairingUrl;
    }
}
