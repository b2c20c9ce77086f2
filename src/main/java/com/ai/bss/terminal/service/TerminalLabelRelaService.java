/*
 * Operations on terminal-label links: create them from id lists, delete one, a batch or all of a
 * terminal's, list links matching an example, and query joined rows with optional paging.
 */
package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.CreateTerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRespDto;
import com.ai.bss.terminal.model.TerminalLabelRelation;

import java.util.List;

public interface TerminalLabelRelaService {
    void createTerminalLabelRelation(CreateTerminalLabelRelaDto createTerminalLabelRelaDto);

    boolean deleteTerminalLabelRelationBatch(List<TerminalLabelRelation> terminalLabelRelationList);

    boolean deleteTerminalLabelRelation(Long terminalLabelId);

    boolean deleteTerminalLabelRelationByTerminalId(String terminalId);

    /**
     * The tests pass a null page for no paging; with page size 1, page number 0 gives the first
     * row, 1 the second, and the total is written back into the page.
     */
    List<TerminalLabelRespDto> queryTerminalLabelRelation(TerminalLabelRelaDto terminalLabelRelaDto, PageInfo page);

    List<TerminalLabelRelation> getTerminalLabelRelationList(TerminalLabelRelation terminalLabelRelation);
}
