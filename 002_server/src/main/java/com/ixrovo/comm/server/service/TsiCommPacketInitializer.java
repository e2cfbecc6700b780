/*
 * Hands the node-add and alarm manager beans to TsiCpuPacket's static setter once after
 * construction, so static packet code can reach these Spring-managed repositories.
 */
package com.ixrovo.comm.server.service;

import com.ixrovo.comm.server.protocol.TsiCpuPacket;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.comm.server.repository.TsiNodeAddManager;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class TsiCommPacketInitializer {
    private final TsiNodeAddManager nodeAddManager;
    private final TsiAlarmManager alarmManager;

    @PostConstruct
    public void init(){
        TsiCpuPacket.setNodeAddManager(nodeAddManager, alarmManager);

    }
}
