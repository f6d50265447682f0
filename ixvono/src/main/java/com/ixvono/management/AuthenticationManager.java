/*
 * Checks a login against the user table through DatabaseUtils. It looks up a User example built
 * from the lowercased username and the MD5 hash of the lowercased password, and succeeds only when
 * exactly one stored user matches.
 */
package com.ixvono.management;

import com.ixvono.database.DatabaseUtils;
import com.ixvono.database.beans.User;
import com.ixvono.util.StringUtils;

import java.util.List;

import javax.naming.AuthenticationException;

import org.apache.log4j.Logger;

public class AuthenticationManager {
   
    private static final Logger logger = Logger
            .getLogger(AuthenticationManager.class);

    public static User loginUser(String username, String password) throws AuthenticationException {

        User u = new User();
        u.setUsername(username.toLowerCase());
        // Lowercasing happens before hashing, so passwords differ only in case hash alike. A null
        // username or password throws NullPointerException here.
        u.setPassword(StringUtils.encodeMD5(password.toLowerCase()));
        logger.info("Trying to logging user with username::" + u.getUsername());
        List resultList = DatabaseUtils.getList(User.class,
                u);
        // Zero matches and duplicate matches are both rejected with the same
        // AuthenticationException, so the caller cannot tell them apart.
        if (resultList.size() == 1) {
            return (User) resultList.get(0);
        } else {
            logger.error("Found more or less than one user::"
                    + resultList.size());
            throw new AuthenticationException("Given user is not allowed!!");
        }
    }

}
