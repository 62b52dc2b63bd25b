package com.galleto.mq;

/**
 * Listener result, mapped by the push consumer to CONSUME_SUCCESS or RECONSUME_LATER.
 */
public enum Action {

    CommitMessage, // 提交
    ReconsumeLater // 重复
}
