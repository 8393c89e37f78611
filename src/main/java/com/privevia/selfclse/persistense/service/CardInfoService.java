package com.privevia.selfclse.persistense.service;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.privevia.selfclse.persistense.beans.CardInfo;
import com.privevia.selfclse.persistense.common.enums.HadCreateSendFileEnum;
import com.privevia.selfclse.persistense.mapper.CardInfoMapper;

@Service
public class CardInfoService {
    @Autowired
    private CardInfoMapper cardInfoMapper;

    /** The highest stored sync version (csUpdateVersion), or null. */
    public String getMaxVersion() {
        return cardInfoMapper.getMaxVersion();
    }

    /** Upserts the synced cards by face number; a non-null version becomes their csUpdateVersion. */
    @Transactional
    public void saveCardSyncInfo(String version, List<CardInfo> cards) {
        for (CardInfo card : cards) {
            if (version != null) {
                card.setCsUpdateVersion(version);
            }
            cardInfoMapper.upsert(card);
        }
    }

    /** Upserts the cards with that version, as not yet packed into an issue file. */
    @Transactional
    public void insertOrUpdate(List<CardInfo> cards, String version) {
        for (CardInfo card : cards) {
            card.setCsUpdateVersion(version);
            card.setHadCreateSendFile(HadCreateSendFileEnum.NOT_CREATE.getCode());
            cardInfoMapper.upsert(card);
        }
    }

    public Optional<CardInfo> findCardInfo(String faceCardNum) {
        return faceCardNum == null ? Optional.empty() : Optional.ofNullable(cardInfoMapper.findByFaceCardNum(faceCardNum));
    }

    /** Cards not yet packed into an issue file, inserted up to now. */
    public List<CardInfo> findNeedGenerateFileList(Date now) {
        return cardInfoMapper.findNeedGenerateFileList(now, HadCreateSendFileEnum.NOT_CREATE.getCode());
    }

    /** Cards of group customers (holder's id type and number in group_customer_info). */
    public List<CardInfo> queryLongYunCardList() {
        return cardInfoMapper.queryLongYunCardList();
    }
}
