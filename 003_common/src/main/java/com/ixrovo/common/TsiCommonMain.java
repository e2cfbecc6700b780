/*
 * Standalone entry point that only prints a fixed greeting to standard output.
 */
package com.ixrovo.common;

public class TsiCommonMain {

    public static void main(String[] args) {
        System.out.println("com.ixrovo.common!");
    }
}
