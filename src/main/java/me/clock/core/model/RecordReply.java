package me.clock.core.model;

/**
 * A reply to a sound; Msg already carries every field it has.
 */
public class RecordReply extends Msg {
}
