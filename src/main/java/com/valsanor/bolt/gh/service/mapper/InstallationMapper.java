/*
 * Converts between installation DTOs and Installation models, reading timestamp strings as either
 * epoch milliseconds or ISO-like text. On the way out the creation time is written as epoch
 * milliseconds, which the numeric branch reads back unchanged. The nested account goes through
 * DtoMapperHandler.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.common.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InstallationMapper
        extends GhBaseModelMapper<GhInstallationDto, Installation> {

    /**
     * One formatter is shared by all instances, and SimpleDateFormat keeps mutable state, so every
     * parse holds its lock. parse(String) ignores any text after the seconds, such as a trailing
     * Z.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public GhInstallationDto toGhModel(Installation model) {
        GhInstallationDto ghModelDto = null;
        if(model!=null) {
            ghModelDto = new GhInstallationDto();
            // The model id must be a decimal long string, or parseLong throws.
            ghModelDto.setId(Long.parseLong(model.getId()));
            if(model.getCreatedAt()!=null) {
                ghModelDto.setCreated_at(String.valueOf(model.getCreatedAt().getTime()));
            }

        }
        return ghModelDto;
    }

    @Override
    public Installation fromGHModel(GhInstallationDto ghModel) {
        Installation model = null;
        if(ghModel!=null){
            model = new Installation(ghModel.getId().toString());

            Date createdAt = getTimestampUTC(ghModel.getCreated_at());
            model.setCreatedAt(createdAt);

            // Unlike createdAt, a blank or unreadable suspended_at yields null rather than the
            // current time.
            Date suspendedAt = getTimestampUTCNullIfEmpty(ghModel.getSuspended_at());
            model.setSuspendedAt(suspendedAt);

            model.setRepositorySelection(ghModel.getRepository_selection());
            if(ghModel.getAccount()!=null) {
                Account account = DtoMapperHandler.getModel(ghModel.getAccount(),Account.class);
                model.setAccount(account);
            }
        }
        return model;
    }

    /**
     * Example: a string of twenty 9s passes isNumeric but overflows long, so parseLong throws and
     * the catch returns null.
     */
    private Date getTimestampUTCNullIfEmpty(String strDate) {
        try {
            if(!StringUtils.isNotBlank(strDate)){
                return null;
            }
            if(isNumeric(strDate)){
                return new Date(Long.parseLong(strDate));
            }
            synchronized (simpleDateFormat) {
                return simpleDateFormat.parse(strDate);
            }
        }catch (Exception ex) {
            return null;
        }
    }

    /**
     * Falls back to the current time both when the string is blank and when parsing throws.
     */
    private Date getTimestampUTC(String strDate) {
        try {
            if (StringUtils.isNotBlank(strDate)) {
                if (isNumeric(strDate)) {
                    return new Date(Long.parseLong(strDate));
                }
                synchronized (simpleDateFormat) {
                    return simpleDateFormat.parse(strDate);
                }
            }
        }
        catch (Exception ex){
            return new Date();
        }
        return new Date();
    }

    /**
     * True only for a non-blank string made entirely of digits. A sign, decimal point or space
     * makes it false, so "-5" goes to the date format instead.
     */
    public boolean isNumeric(String str) {
        if(StringUtils.isNotBlank(str)) {
            boolean isNumeric = str.chars().allMatch(Character::isDigit);
            return isNumeric;
        }
        return false;
    }
}
