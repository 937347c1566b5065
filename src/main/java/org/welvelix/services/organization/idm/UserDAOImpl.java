/*
 * Maps each user to an IDM user whose first name, last name, email and enabled flag are stored as
 * string attributes, which toUser reads back. setEnabled and removeUser call onUserWritten with
 * the stored name before listeners run; that hook does nothing in this class. removeUser also
 * removes the user's profile and memberships through the other handlers before the IDM user
 * itself.
 */
package org.welvelix.services.organization.idm;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.picketlink.idm.api.Attribute;
import org.picketlink.idm.api.AttributesManager;
import org.picketlink.idm.impl.api.SimpleAttribute;
import org.welvelix.services.organization.DisabledUserException;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserEventListener;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserStatus;

/**
 * Reads and writes the users in the store. A user is an IDM user with his fields as attributes.
 */
public class UserDAOImpl implements UserHandler {

  static final String FIRST_NAME = "firstName";

  static final String LAST_NAME = "lastName";

  static final String EMAIL = "email";

  static final String ENABLED = "enabled";

  // the attributes that are not the user's profile
  static final Set<String> USER_ATTRIBUTES = Set.of(FIRST_NAME, LAST_NAME, EMAIL, ENABLED);

  protected final PicketLinkIDMOrganizationServiceImpl orgService;

  private final PicketLinkIDMService idmService;

  private final List<UserEventListener> listeners = new CopyOnWriteArrayList<>();

  public UserDAOImpl(PicketLinkIDMOrganizationServiceImpl orgService, PicketLinkIDMService idmService) {
    this.orgService = orgService;
    this.idmService = idmService;
  }

  @Override
  public User createUserInstance(String userName) {
    return new UserImpl(userName);
  }

  @Override
  public void createUser(User user, boolean broadcast) throws Exception {
    // Creates the IDM user under the given name. The fields follow as attributes, with the enabled
    // flag stored as the text true or false.
    org.picketlink.idm.api.User idmUser = idmService.getIdentitySession().getPersistenceManager().createUser(user.getUserName());
    attributes().updateAttributes(idmUser,
                                  new Attribute[] { new SimpleAttribute(FIRST_NAME, user.getFirstName()),
                                      new SimpleAttribute(LAST_NAME, user.getLastName()),
                                      new SimpleAttribute(EMAIL, user.getEmail()),
                                      new SimpleAttribute(ENABLED, String.valueOf(user.isEnabled())) });
    if (broadcast) {
      for (UserEventListener listener : listeners) {
        listener.postSave(user, true);
      }
    }
  }

  // Reads the store: the user under his stored name, or null.
  @Override
  public User findUserByName(String userName, UserStatus status) throws Exception {
    org.picketlink.idm.api.User idmUser = idmService.findUser(userName);
    // The status is not consulted; a user who is found is returned whether enabled or not.
    return idmUser == null ? null : toUser(idmUser);
  }

  @Override
  public User setEnabled(String userName, boolean enabled, boolean broadcast) throws Exception {
    org.picketlink.idm.api.User idmUser = idmService.findUser(userName);
    if (idmUser == null) {
      return null;
    }
    // also when the user already has that state: a stale copy may still be cached
    onUserWritten(idmUser.getId());
    // Only the enabled attribute changes; toUser then reads all attributes, so the returned user
    // shows the new state.
    attributes().updateAttributes(idmUser, new Attribute[] { new SimpleAttribute(ENABLED, String.valueOf(enabled)) });
    User user = toUser(idmUser);
    if (broadcast) {
      for (UserEventListener listener : listeners) {
        listener.postSetEnabled(user);
      }
    }
    return user;
  }

  @Override
  public User removeUser(String userName, boolean broadcast) throws Exception {
    org.picketlink.idm.api.User idmUser = idmService.findUser(userName);
    // Falls back to the given name when no user is found, so the evictions and removals below
    // still run under that name.
    String storedName = idmUser == null ? userName : idmUser.getId();
    onUserWritten(storedName);
    // also for a missing user, whose memberships may still be cached
    orgService.getUserProfileHandler().removeUserProfile(storedName, broadcast);
    // Memberships are removed after the profile and before the IDM user; both calls pass broadcast
    // on, so their listeners fire too.
    orgService.getMembershipHandler().removeMembershipByUser(storedName, broadcast);
    if (idmUser == null) {
      return null;
    }
    User user = toUser(idmUser);
    idmService.getIdentitySession().getPersistenceManager().removeUser(idmUser, true);
    if (broadcast) {
      for (UserEventListener listener : listeners) {
        listener.postDelete(user);
      }
    }
    return user;
  }

  @Override
  public boolean authenticate(String userName, String password) throws Exception {
    org.picketlink.idm.api.User idmUser = idmService.findUser(userName);
    if (idmUser == null) {
      return false;
    }
    // A disabled user throws before the password is checked, so a disabled account is reported
    // even with a wrong password; an unknown user just returns false.
    if (!toUser(idmUser).isEnabled()) {
      throw new DisabledUserException(idmUser.getId());
    }
    return attributes().validatePassword(idmUser, password);
  }

  @Override
  public void addUserEventListener(UserEventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeUserEventListener(UserEventListener listener) {
    listeners.remove(listener);
  }

  // Called with the stored name before the listeners of a write run.
  protected void onUserWritten(String userName) {
  }

  private UserImpl toUser(org.picketlink.idm.api.User idmUser) throws Exception {
    Map<String, Attribute> attributes = attributes().getAttributes(idmUser);
    UserImpl user = new UserImpl(idmUser.getId());
    user.setFirstName(value(attributes, FIRST_NAME));
    user.setLastName(value(attributes, LAST_NAME));
    user.setEmail(value(attributes, EMAIL));
    // Any stored value other than the exact text false counts as enabled: a missing attribute or
    // "FALSE" gives enabled true.
    user.setEnabled(!"false".equals(value(attributes, ENABLED)));
    return user;
  }

  private static String value(Map<String, Attribute> attributes, String name) {
    Attribute attribute = attributes.get(name);
    // An absent attribute yields null, which toUser stores in the field unchanged.
    return attribute == null ? null : (String) attribute.getValue();
  }

  private AttributesManager attributes() throws Exception {
    return idmService.getIdentitySession().getAttributesManager();
  }
}
