package com.ai.bss.infrastructure.util;

import java.util.List;

import lombok.Data;

/** Stand-in for the sign-in service's user: the ids of the devices and organisations it may see. */
@Data
public class IotSecSessionUser {
    private List<String> privObject;
    private List<String> privOrg;
}
