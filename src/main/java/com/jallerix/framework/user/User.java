/*
 * User account entity stored in table jallerix_user, keyed by a string id, holding an email, a
 * password and four status flags.
 */
package com.jallerix.framework.user;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 用户
 */
@Data
@Entity
@Table(name = "jallerix_user")
public class User {

    @Id
    private String id;

    private String email;

    private String password;

    private boolean accountNonExpired;

    private boolean accountNonLocked;

    private boolean credentialsNonExpired;

    private boolean enabled;
}
