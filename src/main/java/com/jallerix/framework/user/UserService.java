/*
 * Creates, reads and modifies users. next builds an unsaved user with a random id, which callers
 * fill in and persist through create. update loads a user by id, applies a consumer and saves the
 * result within one transaction.
 */
package com.jallerix.framework.user;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户的查询、创建与修改
 */
@Service
@RequiredArgsConstructor
public class UserService {

    private final UserRepository userRepository;

    public Optional<User> findByEmail(String email) {
        return userRepository.findByEmail(email);
    }

    /**
     * 保存提供的用户
     */
    public Optional<User> create(Supplier<User> supplier) {
        // The result is never empty, because it wraps whatever save returns.
        return Optional.of(userRepository.save(supplier.get()));
    }

    /**
     * @return 带有随机id的新用户
     */
    public User next() {
        User user = new User();
        user.setId(UUID.randomUUID().toString());
        return user;
    }

    /**
     * 在同一事务中读取、修改并保存用户
     */
    @Transactional
    public void update(String id, Consumer<User> consumer) {
        // An unknown id throws NoSuchElementException before the consumer runs.
        User user = userRepository.findById(id).orElseThrow();
        consumer.accept(user);
        userRepository.save(user);
    }
}
