/*
 * Spring Data JPA repository for users, with a derived lookup by email.
 */
package com.jallerix.framework.user;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, String> {

    Optional<User> findByEmail(String email);
}
