package com.ralrino.conversation;

/**
 * The conversation sources a call can come from. ALL stands for any of them.
 */
public enum ConversationType {
    SKYPE, FACEBOOK, HANGOUTS, VIBER, ALL
}
