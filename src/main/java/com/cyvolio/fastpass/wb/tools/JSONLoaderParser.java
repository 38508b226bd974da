/*
 * Base for parsers that JSONLoader feeds an already parsed JSONObject; a subclass keeps what parse
 * extracts and exposes it through the getters JSONLoader reads afterwards.
 */
package com.cyvolio.fastpass.wb.tools;

import com.cyvolio.fastpass.tools.DataLoaderParser;

import org.json.JSONObject;

/**
 * @brief 注意：该解析类只支持对合法的JSON串进行解析，对于非JSON串（例如四川那边的回包串）亦或
 * 者是对于该JSON串的局部串都是无法进行解析的。而对于非合法JSON串来说，需要自己按照JSON的格式
 * 进行解析。
 */
public abstract class JSONLoaderParser implements DataLoaderParser {
    public abstract void parse(JSONObject jo);
}
