/*
 * A saved one-time code that ties a user id to a purpose. Its creation time lets CodeService treat
 * it as expired after one day.
 */
package com.jallerix.framework.code;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

import lombok.Data;

/**
 * 发送给用户的验证码
 */
@Data
@Entity
public class Code {

    @Id
    private String id;

    private String userId;

    @Enumerated(EnumType.STRING)
    private Type type;

    private Date created;

    public enum Type {
        // 激活账户
        ACTIVATE,
        // 重置密码
        PASSWORD
    }
}
