package com.calrilin.atutils;

public final class R {
}
