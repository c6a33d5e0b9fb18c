/*
 * Issues, looks up and deletes one-time codes. next stamps each code with a random UUID id, the
 * user id, its type and the current time before saving it, and isInvalidCode measures age from
 * that saved time.
 */
package com.jallerix.framework.code;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * 验证码的创建、校验与删除
 */
@Service
@RequiredArgsConstructor
public class CodeService {

    // 验证码有效期为1天
    private static final long VALIDITY = 24 * 60 * 60 * 1000L;

    private final CodeRepository codeRepository;

    public Code nextActivateCode(String userId) {
        return next(userId, Code.Type.ACTIVATE);
    }

    public Code nextPasswordCode(String userId) {
        return next(userId, Code.Type.PASSWORD);
    }

    private Code next(String userId, Code.Type type) {
        Code code = new Code();
        code.setId(UUID.randomUUID().toString());
        code.setUserId(userId);
        code.setType(type);
        code.setCreated(new Date());
        return codeRepository.save(code);
    }

    /**
     * @return 该id的验证码已存在且超过1天时为true
     */
    public boolean isInvalidCode(String id) {
        // An unknown id gives false, so callers must check presence through findOne. A code 25
        // hours old is 90,000,000 ms old, which is above 86,400,000, so the result is true.
        return findOne(id).filter(code -> System.currentTimeMillis() - code.getCreated().getTime() > VALIDITY).isPresent();
    }

    public Optional<Code> findOne(String id) {
        return codeRepository.findById(id);
    }

    public void remove(Code code) {
        codeRepository.delete(code);
    }
}
