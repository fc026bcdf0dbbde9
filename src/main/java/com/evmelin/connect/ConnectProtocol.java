package com.evmelin.connect;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The JSON mapper shared by the hub relay and Channel Studio. */
public final class ConnectProtocol {
  private ConnectProtocol() {}

  public static final ObjectMapper JSON = new ObjectMapper();
}
