package com.privevia.selfclse.persistense.service;

import org.springframework.stereotype.Service;

/** Refund results; they are saved through SendClesMonitorService.saveRefundOnlineResult. */
@Service
public class RefundOnlineResultInfoService {
}
