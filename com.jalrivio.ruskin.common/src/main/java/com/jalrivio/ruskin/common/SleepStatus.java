package com.jalrivio.ruskin.common;

/**
 * Whether a connected instrument is awake, asleep, or not known to be either. The name is what
 * goes into and comes back out of a service's TXT record.
 */
public enum SleepStatus {
    AWAKE,
    SLEEPING,
    UNSURE;
}
