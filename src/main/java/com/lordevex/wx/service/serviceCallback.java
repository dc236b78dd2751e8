/*
 * Hook WXService calls on the main thread after accepting a new message.
 */
package com.lordevex.wx.service;

public interface serviceCallback {
    
    public void doReflash();
}
