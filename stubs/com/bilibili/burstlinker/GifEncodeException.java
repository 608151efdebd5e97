// Stand-in for the exception of BurstLinker (com.bilibili:burst-linker), which no registry serves: thrown by the
// stand-in encoder in BurstLinker.java when a GIF cannot be written.
package com.bilibili.burstlinker;

public class GifEncodeException extends Exception {
    public GifEncodeException(String message) {
        super(message);
    }
}
