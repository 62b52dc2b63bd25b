/*
 * Empty context; the push consumer creates a fresh one for each delivery.
 */
package com.galleto.mq;

public class ConsumeContext {

}
