/*
 * Registration form. Its annotations only demand non-blank values and a well-formed email; the
 * password match and the captcha are checked outside this class.
 */
package com.jallerix.module.regist;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Email注册表单
 */
@Data
public class AccountEmailLogonForm {

    @NotBlank
    @Email
    private String email;

    @NotBlank
    private String password;

    @NotBlank
    private String passwordConfirm;

    @NotBlank
    private String captcha;
}
