package com.melvotix.elf_vrdrone;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
