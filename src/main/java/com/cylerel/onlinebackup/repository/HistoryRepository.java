/*
 * Spring Data JPA access to History rows keyed by long id: paging newest first overall, by plan or
 * by session, plus counts and bulk deletes by plan, destination or a list of session ids. Plan ids
 * are strings here, while session and destination ids are integers.
 */
package com.cylerel.onlinebackup.repository;

import com.cylerel.onlinebackup.model.History;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface HistoryRepository extends JpaRepository<History, Long> {

    Page<History> findAllByOrderByIdDesc(Pageable pageable);

    @Query("SELECT h FROM History h WHERE h.planId = :planId ORDER BY h.id DESC")
    Page<History> findByPlanId(@Param("planId") String planId, Pageable pageable);

    @Query("SELECT h FROM History h WHERE h.sessionId = :sessionId ORDER BY h.id DESC")
    Page<History> findBySessionId(@Param("sessionId") Integer sessionId, Pageable pageable);

    @Modifying
    @Query("DELETE FROM History h WHERE h.planId = :planId")
    void deleteByPlanId(@Param("planId") String planId);

    long countByPlanId(String planId);

    @Modifying
    @Query("DELETE FROM History h WHERE h.destinationId = :destinationId")
    void deleteByDestinationId(@Param("destinationId") Integer destinationId);

    long countByDestinationId(Integer destinationId);

    /**
     * Returns the number of rows removed; CleanupService calls it with batches of at most 500 ids
     * and never with an empty list.
     */
    @Modifying
    @Query("DELETE FROM History h WHERE h.sessionId IN :sessionIds")
    int deleteBySessionIds(@Param("sessionIds") List<Integer> sessionIds);
}
