/*
 * Spring Data JPA repository for Code entities, keyed by their string id.
 */
package com.jallerix.framework.code;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CodeRepository extends JpaRepository<Code, String> {
}
