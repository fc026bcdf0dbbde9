// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model;

public class User {
  private Integer id;
  private String username;

  public Integer getId() { return id; }
  public void setId(Integer id) { this.id = id; }
  public String getUsername() { return username; }
  public void setUsername(String username) { this.username = username; }
}
