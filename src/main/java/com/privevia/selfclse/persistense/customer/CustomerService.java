/*
 * Builds a request envelope, posts it as JSON with Hutool to the configured URL, and parses the
 * reply with fastjson into the same envelope type; send is the only entry point.
 */
package com.privevia.selfclse.persistense.customer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import com.alibaba.fastjson.JSON;
import com.privevia.selfclse.persistense.customer.dto.Body;
import com.privevia.selfclse.persistense.customer.dto.Customer;
import com.privevia.selfclse.persistense.customer.dto.Header;
import com.privevia.selfclse.persistense.exception.ErrorCodeException;

import cn.hutool.http.HttpRequest;

/** Client of the second-issuer customer system: POSTs {"header":{"serviceCode":..},"body":{..}} as JSON. */
@Service
public class CustomerService {
    private static final String SUCCESS_CODE = "200";

    @Value("${clse.customer.url}")
    private String url;

    /** The answer; an answer without header code "200" is an ErrorCodeException with the answer as message. */
    public Customer send(String serviceCode, Body body) throws ErrorCodeException {
        Header header = new Header();
        header.setServiceCode(serviceCode);
        Customer request = new Customer();
        request.setHeader(header);
        request.setBody(body);
        // The HTTP status is never checked; only the header code inside the parsed reply decides
        // whether the call succeeded.
        String answer = HttpRequest.post(url).body(JSON.toJSONString(request)).execute().body();
        Customer customer = JSON.parseObject(answer, Customer.class);
        // The null checks on the envelope and on its header come first, so a reply without a
        // header becomes an ErrorCodeException instead of a NullPointerException; comparing with
        // the constant first also handles a null code.
        if (customer == null || customer.getHeader() == null || !SUCCESS_CODE.equals(customer.getHeader().getCode())) {
            throw new ErrorCodeException("customer system " + serviceCode + " answered " + answer);
        }
        return customer;
    }
}
