package cn.quarovo.android;

/**
 * Broadcast message of the game (KooUiActivity keeps two as fields).
 */
public class Broadcast {
}
