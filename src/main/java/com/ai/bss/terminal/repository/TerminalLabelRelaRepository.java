/*
 * Spring Data repository for terminal-label links, adding one derived query that returns every
 * link of a terminal id.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.TerminalLabelRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface TerminalLabelRelaRepository
        extends JpaRepository<TerminalLabelRelation, Long>, JpaSpecificationExecutor<TerminalLabelRelation> {
    List<TerminalLabelRelation> findByTerminalId(String terminalId);
}
