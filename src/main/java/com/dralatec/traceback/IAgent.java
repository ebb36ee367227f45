package com.dralatec.traceback;

/** The monitoring agent that the library's core hands to each ad network bridge. */
public interface IAgent {
}
