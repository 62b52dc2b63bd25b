/*
 * Lifecycle queries shared by producers and consumers: whether started, whether closed.
 */
package com.galleto.mq;

public interface Admin {

	/**
     * 检查是否启动
     */
    boolean isStarted();
    
    /**
     * 检查是否关闭
     */
    boolean isClosed();
    
}
