/*
 * Spring Data JPA access to ArchiveGeneration rows, listing one bunch's generations highest number
 * first and deleting them per bunch.
 */
package com.cylerel.onlinebackup.repository;

import com.cylerel.onlinebackup.model.ArchiveGeneration;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ArchiveGenerationRepository extends JpaRepository<ArchiveGeneration, Integer> {
    List<ArchiveGeneration> findByBunchIdOrderByNumberDesc(Integer bunchId);
    void deleteByBunchId(Integer bunchId);
}
