package com.obriro.workbench.bootstrap.devenv;

/**
 * Marks the development environment: a jar holding this class is no bootstrap patch.
 */
public class DevenvConfig {
}
