/*
 * Stand-in for com.easemob.chat.MessageBody of the EaseMob (环信) chat SDK 2.x, which no registry
 * serves: the base of the message bodies.
 */
package com.easemob.chat;

public abstract class MessageBody {
}
