// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model;

public enum MessageStorageMode { DEVELOPMENT, PRODUCTION, RAW, METADATA, DISABLED }
