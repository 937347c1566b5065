package org.welvelix.services.organization.idm;

import java.util.Properties;

import org.picketlink.idm.api.IdentitySession;
import org.picketlink.idm.api.IdentitySessionFactory;
import org.picketlink.idm.api.User;
import org.picketlink.idm.impl.configuration.IdentityConfigurationImpl;

public class PicketLinkIDMService {

  private static final String REALM = "idm_realm";

  static final String GROUP_TYPE = "GROUP";

  private final IdentitySessionFactory sessionFactory;

  public PicketLinkIDMService(Properties params) throws Exception {
    sessionFactory = new IdentityConfigurationImpl().configure(params.getProperty("config")).buildIdentitySessionFactory();
    // The factory keeps the realm's session in a plain HashMap: create it now, before threads race to.
    sessionFactory.getCurrentIdentitySession(REALM);
  }

  // One session per realm; its Hibernate session and transaction are bound to the calling thread.
  public IdentitySession getIdentitySession() throws Exception {
    return sessionFactory.getCurrentIdentitySession(REALM);
  }

  // Matches the name whatever its case; the user found carries the stored name.
  public User findUser(String userName) throws Exception {
    return getIdentitySession().getPersistenceManager().findUser(userName);
  }

  // The stored spelling of the name, or the name as given when there is no such user.
  public String getStoredUserName(String userName) throws Exception {
    User user = findUser(userName);
    return user == null ? userName : user.getId();
  }
}
