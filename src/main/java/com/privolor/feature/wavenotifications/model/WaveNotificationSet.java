/*
 * Data for a server notification schedule, in which notifications starts as an empty list. EMPTY
 * shares one mutable list, so nothing must be added to it.
 */
package com.privolor.feature.wavenotifications.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of scheduled notifications from the server. reccurence is how many times the schedule is
 * run through; 0 turns notifications off.
 */
public class WaveNotificationSet {

    /** No set: no id, reccurence 0 and no notifications. */
    public static final WaveNotificationSet EMPTY = new WaveNotificationSet();

    public String set_id;
    public int reccurence;
    public List<WaveNotification> notifications = new ArrayList<>();
}
