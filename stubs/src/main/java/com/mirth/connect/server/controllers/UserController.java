// Stand-in for Mirth Connect, the host.
package com.mirth.connect.server.controllers;

import com.mirth.connect.model.User;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UserController {
  private static final UserController INSTANCE = new UserController();
  private final Map<Integer, User> users = new ConcurrentHashMap<>();
  private final Map<Integer, String> passwords = new ConcurrentHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();

  public static UserController getInstance() { return INSTANCE; }

  public User getUser(Integer userId, String userName) {
    if (userId != null) return users.get(userId);
    return users.values().stream().filter(user -> user.getUsername().equals(userName)).findFirst().orElse(null);
  }

  public void updateUser(User user) {
    if (user.getId() == null) user.setId(ids.incrementAndGet());
    users.put(user.getId(), user);
  }

  /**
   * Any password is taken here without the password-requirement check the real controller runs
   * first.
   */
  public void checkOrUpdateUserPassword(Integer userId, String plainPassword) { passwords.put(userId, plainPassword); }

  public void removeUser(Integer userId, Integer currentUserId) {
    users.remove(userId);
    passwords.remove(userId);
  }

  public boolean authorize(String userName, String plainPassword) {
    User user = getUser(null, userName);
    return user != null && plainPassword.equals(passwords.get(user.getId()));
  }
}
