/*
 * Searches terminal events by a filter; in the tests, page numbers start at 1.
 */
package com.ai.bss.terminal.service;

import com.ai.bss.terminal.event.model.TerminalEventDto;

import java.util.List;

public interface TerminalLiaoningEventService {
    List findTerminalEventData(TerminalEventDto terminalEventDto, int pageNumber, int pageSize);
}
