/*
 * Spring Data JPA access to ArchiveBunch rows by integer id, plus lookup and derived deletion per
 * destination.
 */
package com.cylerel.onlinebackup.repository;

import com.cylerel.onlinebackup.model.ArchiveBunch;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ArchiveBunchRepository extends JpaRepository<ArchiveBunch, Integer> {
    List<ArchiveBunch> findByDestinationId(Integer destinationId);
    void deleteByDestinationId(Integer destinationId);
}
