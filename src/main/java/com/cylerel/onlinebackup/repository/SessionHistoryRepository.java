/*
 * Spring Data JPA access to SessionHistory rows, mostly ordered by start date: paging, the latest
 * session per plan, the 20 most recent, counts by result, plan or destination, and the lookup and
 * delete by age that CleanupService runs. Start dates are compared as yyyyMMddHHmmss numbers.
 */
package com.cylerel.onlinebackup.repository;

import com.cylerel.onlinebackup.model.SessionHistory;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SessionHistoryRepository extends JpaRepository<SessionHistory, Integer> {

    /**
     * The test is a strict less-than, so a session that started exactly at the cutoff is kept;
     * deleteOlderThan uses the same test, so both select the same rows.
     */
    @Query("SELECT s.id FROM SessionHistory s WHERE s.dateStartUtc < :cutoff")
    List<Integer> findIdsOlderThan(@Param("cutoff") long cutoff);

    @Modifying
    @Query("DELETE FROM SessionHistory s WHERE s.dateStartUtc < :cutoff")
    int deleteOlderThan(@Param("cutoff") long cutoff);

    Page<SessionHistory> findAllByOrderByDateStartUtcDesc(Pageable pageable);

    @Query("SELECT s FROM SessionHistory s WHERE s.planId = :planId ORDER BY s.dateStartUtc DESC")
    Page<SessionHistory> findByPlanId(@Param("planId") String planId, Pageable pageable);

    /**
     * Returns null when the plan has no sessions.
     */
    @Query("SELECT s FROM SessionHistory s WHERE s.planId = :planId ORDER BY s.dateStartUtc DESC LIMIT 1")
    SessionHistory findLatestByPlanId(@Param("planId") String planId);

    @Query("SELECT COUNT(s) FROM SessionHistory s WHERE s.result = :result")
    long countByResult(@Param("result") int result);

    List<SessionHistory> findTop20ByOrderByDateStartUtcDesc();

    void deleteByPlanId(String planId);

    long countByPlanId(String planId);

    void deleteByDestinationId(Integer destinationId);

    long countByDestinationId(Integer destinationId);
}
