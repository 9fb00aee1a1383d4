package org.jalrenor.access.util;

import java.util.Optional;

import org.fest.assertions.Assertions;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class TokenRevocationUtilsTest {

    @DataProvider
    public static Object[][] tokens() {

        return new Object[][]{
                {createJwtToken(null, null), 0L, true}, // no expiry, no extension
                {createJwtToken(null, "{\"lot\":\"OAUTH\",\"rpp\":true,\"rlm\":\"oauth\"}"), 0L, true}, //no expiry with regular extension
                {createJwtToken(null, ""), 0L, true},  //no expiry with empty extension
                {createJwtToken(null, null), 1L, true},  //positive minimum expiry, no expiry, no extension
                {createJwtToken(null, null), -1L, true}, //negative minimum expiry, no expiry, no extension
                {createJwtToken(1L, null), 0L, true}, //non-expiring token with 0 minimum expiry
                {createJwtToken(1L, null), 2L, false}, //non-expiring token and 2 milli minimum expiry
                {createJwtToken(1L, null), -1L, false}, //non-expiring token and negative minimum expiry
                {createJwtToken(1L, "{\"lot\":\"OAUTH\",\"rpp\":true,\"rlm\":\"oauth\"}"), -1L, false}, //non-expiring token and negative minimum expiry with regular extension
                {createJwtToken(1L, ""), -1L, false}, //non-expiring token and negative minimum expiry and empty extension
                {createJwtToken(1L, ""), 2L, false}, //non-expiring token and positive minimum expiry and empty extension
                {createJwtToken(1L, "{\"revocable\":\"true\"}"), -1L, true},
                {createJwtToken(1L, "{\"ephemeral\":true, \"revocable\":true}"), -1L, true},
                {createJwtToken(1L, "{\"lot\":\"OAUTH\",\"rpp\":true,\"rlm\":\"oauth\",\"revocable\":true}"), -1L, true},
                {createJwtToken(1L, "{\"revocable\":\"false\"}"), -1L, false},
                {createJwtToken(1L, "revocable"), -1L, false},
                {createJwtToken(1L, "[{\"revocable\":true}]"), -1L, false},
                {createJwtToken(1L, "{\"revocable\":false,\"lot\":\"OAUTH\",\"rpp\":true,\"rlm\":\"oauth\",}"), -1L, false},
                {createJwtToken(1L, "{\"revocable\":true}, \"lot\":\"OAUTH\"}"), -1L, true},
                {createJwtToken(1L, "{\"revocable\":true}"), -1L, true},
                {createJwtToken(1L, "{\"force_revocable\":true}"), -1L, false},
                {createJwtToken(1L, "{\"ephemeral\":true, \"revocable\":false}"), -1L, false},
                {createJwtToken(1L, "{\"ephemeral\":false, \"revocable\":false}"), -1L, false},
                {createJwtToken(1L, "{\"revocable\":true, \"revocable\":true}"), -1L, true}, //negative minimum expiry and double 'revocable' entries
                {createJwtToken(null, ""), -1L, true},  //negative minimum expiry, no expiry, empty extension
                {createJwtToken(null, ""), 50L, true},  //50 milli minimum expiry, no expiry, empty extension
                {createJwtToken(null, "{\"revocable\":true}"), 50L, true},  //50 milli minimum expiry, no expiry, revocable == true in extension
                {createJwtToken(null, "{\"revocable\":true}"), -1L, true},  //negative minimum expiry, no expiry, revocable == true in extension
                {createJwtToken(10L, ""), 50L, false},  //50 milli minimum expiry, 10 milli validity period, empty extension
                {createJwtToken(1L, ""), 50L, false},  //50 milli minimum expiry, 1 milli validity period, empty extension
                {createJwtToken(10L, "{\"revocable\":true}"), 50L, true},  //50 milli minimum expiry, 10 milli validity period, revocable == true in extension
                {createJwtToken(50L, ""), -1L, false},  //negative minimum expiry, 50 milli validity period, empty extension
                {createJwtToken(50L, "{\"revocable\":true}"), -1L, true},  //negative minimum expiry, 50 milli validity period, revocable == true in extension
                {createJwtToken(50L, ""), 10L, true},  //10 milli minimum expiry, 50 milli validity period, empty extension
                {createJwtToken(50L, "{\"revocable\":true}"), 10L, true},  //10 milli minimum expiry, 50 milli validity period, revocable == true in extension
        };
    }

    private static JwtAccessToken createJwtToken(Long expiryMillis, String ext) {
        JwtAccessTokenImpl.Builder builder = JwtAccessTokenImpl.builder().issuedAt(0L).extension(ext);
        Optional.ofNullable(expiryMillis).ifPresent(builder::expirationTime);
        return builder.build();
    }

    @Test(dataProvider = "tokens")
    public void testIsTokenRevocable(JwtAccessToken token, long minExpiryMillis, boolean revocable) {
        Assertions.assertThat(TokenRevocationUtils.isTokenRevocable(token.getExpirationTime(), token.getIssuedAt(), token.getExtension(),
                minExpiryMillis))
                .isEqualTo(revocable);
    }
}
