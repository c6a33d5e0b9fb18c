/*
 * Password-reset request form holding only a required, well-formed email address.
 */
package com.jallerix.module.regist;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 重置密码表单
 */
@Data
public class AccountEmailResetForm {

    @NotBlank
    @Email
    private String email;
}
