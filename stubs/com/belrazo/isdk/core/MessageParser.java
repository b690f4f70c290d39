// Stand-in for the maker's client SDK and its server (which cannot be had): parser of pushed messages the app hands to the client.
package com.belrazo.isdk.core;

public interface MessageParser {
}
