/*
 * Maps plan_name rows, keyed by a text plan id such as plan-docs, to the display name shown for
 * each plan.
 */
package com.cylerel.onlinebackup.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "plan_name")
@Getter
@Setter
public class PlanName {

    @Id
    @Column(name = "plan_id")
    private String planId;

    private String name;
}
