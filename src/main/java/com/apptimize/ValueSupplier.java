package com.apptimize;

interface ValueSupplier<E> {
    E load();
}
