// Stand-in for Mirth Connect, the host.
package com.mirth.connect.donkey.model.message;

public enum Status { RECEIVED, FILTERED, TRANSFORMED, SENT, QUEUED, ERROR, PENDING }
